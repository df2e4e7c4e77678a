/*
 * Shares one GatewayServer across a test class. It is started before the first test and stopped
 * after the last. Before each test its config and recorded requests are cleared, so assertions
 * count only that test's traffic. withGatewayDown stops it for the given work and then starts a
 * fresh one, so later tests still reach a server.
 */
package support;

import gateway.GatewayServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Tests whose SDK talks to the gateway stand-in of stubs/gateway.
 */
public abstract class GatewayTestBase extends SdkTestBase {

    protected static GatewayServer gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new GatewayServer();
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Before
    public void clearGateway() {
        gateway.config = null;
        gateway.configQueries.clear();
        gateway.uploads.clear();
    }

    /** Runs the SDK's work while the gateway cannot be reached. */
    protected static void withGatewayDown(Runnable work) throws Exception {
        gateway.stop();
        try {
            work.run();
        } finally {
            // A fresh server has no config and empty lists, so anything set on the stopped one is
            // gone.
            gateway = new GatewayServer();
        }
    }

    /** A config in TaRemoteConfig's field names, on top of which extra fields may be given. */
    protected static String config(int version, long configInterval, String extra) {
        return "{\"isFunctionOn\":true,\"configInterval\":" + configInterval + ",\"configVersion\":" + version
                + ",\"uploadInterval\":0,\"minUploadInterval\":0,\"foregroundUploadInterval\":0"
                + ",\"maxCacheSize\":10485760,\"maxUploadSize\":102400,\"maxUploadCount\":100"
                + ",\"maxSessionRetryCount\":1,\"isWifiOnly\":false" + extra + "}";
    }
}
