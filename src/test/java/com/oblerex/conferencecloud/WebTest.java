package com.oblerex.conferencecloud;

import com.oblerex.conferencecloud.stubs.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that talk to the web service stand-in: each starts from fresh params and its own service. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebTest {
    protected WebService ws;

    @Before
    public void startWebService() {
        TestSupport.freshParams();
        ws = WebService.start(0);
    }

    @After
    public void stopWebService() {
        ws.stop();
    }
}
