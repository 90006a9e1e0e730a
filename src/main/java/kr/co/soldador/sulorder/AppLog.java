package kr.co.soldador.sulorder;

import android.util.Log;

// log 메시지 출력용 공통 클래스

public class AppLog {
    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void d(String msg) {
        d("SulOrder", msg);
    }
}
