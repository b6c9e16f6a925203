package com.velrino.CloudConnector;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A KeyChain certificate (auth "t") logs in; in its own JVM, as the library's state is per process. */
@RunWith(RobolectricTestRunner.class)
public class KeyChainLoginTest {
    private final ServiceHost host = new ServiceHost();

    @Test
    public void keyChainCertificateLogsIn() {
        Map<String, String> site = host.site("t", "erin");
        site.put("p12file", "erin"); // the KeyChain alias
        host.connect(site, null);
    }
}
