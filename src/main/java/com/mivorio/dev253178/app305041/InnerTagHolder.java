package com.mivorio.dev253178.app305041;

final class InnerTagHolder {
    public static final InnerTag INSTANCE = new InnerTag((byte) 0);
}
