package com.obtazo.utm4j;

@SuppressWarnings("unused")
public final class R {

    private R(){}
}
