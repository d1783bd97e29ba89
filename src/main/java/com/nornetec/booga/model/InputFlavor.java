/*
 * Two input kinds a flavor can name: TOUCH or GAMEPAD.
 */
package com.nornetec.booga.model;

public enum InputFlavor {
    TOUCH,
    GAMEPAD;
}
