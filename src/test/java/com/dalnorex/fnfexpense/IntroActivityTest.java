package com.dalnorex.fnfexpense;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class IntroActivityTest extends AppTestBase {

    @Test
    public void startChecksVersionThenOpensLoginAfterTwoSeconds() {
        IntroActivity intro = start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        waitFor(() -> { advance(2000); return shadowNext() != null; });
        assertEquals(LoginActivity.class.getName(), pending.getComponent().getClassName());
    }

    private Intent pending;

    private Intent shadowNext() {
        if (pending == null) pending = nextStarted();
        return pending;
    }
}
