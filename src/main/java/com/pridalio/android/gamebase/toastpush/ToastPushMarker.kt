package com.pridalio.android.gamebase.toastpush

/**
 * 내용이 없는 마커 클래스
 */
class ToastPushMarker
