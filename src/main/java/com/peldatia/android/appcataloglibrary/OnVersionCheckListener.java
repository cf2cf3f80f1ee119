package com.peldatia.android.appcataloglibrary;

public interface OnVersionCheckListener {

    /**
     * ImageButton의 버전 체크 리스너.
     * count가 0보다 크면 업데이트 필요
     * @param count update 할 버전 갯수
     * @param totalBadge 전체 badge 갯수
     */
    public void onVersionCheck(int count, int totalBadge);
}
