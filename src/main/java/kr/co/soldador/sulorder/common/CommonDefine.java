package kr.co.soldador.sulorder.common;

public class CommonDefine {
    public static final int RESULT_PERMISSION_REQUEST_READ_CONTACTS = 1000;
}
