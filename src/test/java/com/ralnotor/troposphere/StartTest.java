package com.ralnotor.troposphere;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheStartPageRows() {
        launchToStart();
        assertNotNull(findText("HTML hierarchy"));
        assertNotNull(findText("LAYERS"));
    }
}
