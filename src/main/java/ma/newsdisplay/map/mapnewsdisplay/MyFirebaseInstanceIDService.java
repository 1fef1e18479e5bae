/*
 * Empty subclass of FirebaseInstanceIdService that inherits all of its behaviour and adds none.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
