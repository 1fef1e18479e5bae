// Stand-in for AwesomeValidation: the app only constructs it (its field checks are its own code), so the
// stand-in only records the style.
package com.basgeekball.awesomevalidation;

public class AwesomeValidation {
    private final ValidationStyle style;

    public AwesomeValidation(ValidationStyle style) { this.style = style; }

    public ValidationStyle getStyle() { return style; }
}
