/*
 * Request code that ties the phone-state permission request to its result handler.
 */
package kr.co.soldador.sulorder.common;

public class CommonDefine {
    public static final int RESULT_PERMISSION_REQUEST_READ_PHONE_STATE = 1000;
}
