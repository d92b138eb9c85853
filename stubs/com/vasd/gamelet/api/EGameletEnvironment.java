// Stand-in for the in-game activity platform SDK: the environment an activity session opens in.
package com.vasd.gamelet.api;

public enum EGameletEnvironment {
    Product
}
