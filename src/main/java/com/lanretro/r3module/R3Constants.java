/*
 * Holds shared header-name and command strings as constants; the final class and private
 * constructor stop subclassing and instantiation.
 */
package com.lanretro.r3module;

public final class R3Constants {
    // headers
    public static final String HEADER_REQUEST_R3_COMMAND = "r3_command";
    public static final String HEADER_REQUEST_R3_INSTANCE_ID = "r3_instanceid";
    public static final String HEADER_RESPONSE_STATUS = "x-rest-status";
    // commands
    public static final String COMMAND_ON_NEW_R3_INSTANCE = "r3_onnewr3instance";


    private R3Constants() {
    }
}
