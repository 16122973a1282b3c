/*
 * Reads the settings file relative to the working directory, so it has to run from the project
 * root. Both arguments are required; if one is missing, args[0] or args[1] throws after init has
 * already run.
 */
package com.brisatix.open;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * 示例：调用方如何使用SDK。读取 stubs/gateway.properties 中调用方的配置，
 * 向网关替身发起一次调用并打印返回报文。参数：reqData serviceId
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/gateway.properties"))) {
            settings.load(in);
        }
        SDK sdk = new SDK();
        sdk.init(settings.getProperty("appId"), settings.getProperty("appSecretKey"), settings.getProperty("callerPrivateKey"),
            settings.getProperty("gatewayPublicKey"), "http://" + settings.getProperty("host") + ":" + settings.getProperty("port"));
        System.out.println(sdk.invoke(args[0], args[1]));
    }
}
