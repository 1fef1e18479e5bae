// Stand-in for AwesomeValidation's ValidationStyle: only the style the app picks.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
