package com.evvirex.cloudlarkxrkit.vrcontexts;

import com.evvirex.cloudlarkxrkit.XrSystem;

import org.junit.rules.ExternalResource;

import server.ImageServer;

import java.nio.file.Paths;

/** Serves stubs/server on loopback for one test and points the library's Config at it. */
public class ImageServerRule extends ExternalResource {
    public ImageServer server;

    @Override
    protected void before() throws Throwable {
        server = new ImageServer(Paths.get("stubs/server"));
        XrSystem.getConfig().serverIp = "127.0.0.1";
        XrSystem.getConfig().serverPort = server.port();
    }

    @Override
    protected void after() {
        server.close();
    }
}
