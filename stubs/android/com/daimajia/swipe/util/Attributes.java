package com.daimajia.swipe.util;

/** Stand-in for daimajia AndroidSwipeLayout's Attributes (the library is not served here). */
public class Attributes {
    public enum Mode { Single, Multiple }
}
