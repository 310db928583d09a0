/*
 * Holds the game server's host, which can change at run time, and its fixed port.
 */
package com.zalnerel;

public class AppConfig {
    //遊戲伺服器地址，啟動時由配置伺服器下發
    public static String GAMEHOST = "127.0.0.1";
    public static final int GAMEPORT = 9123;
}
