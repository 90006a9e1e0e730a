package kr.co.soldador.sulorder;

// 애플리케이션 내의 멤버를 가진 클래스

public class DataCore {
    String thisVersion;
    String newVersion;

    public DataCore(String sThisVer) {
        this.thisVersion = sThisVer;
        this.newVersion = "0";
    }
}
