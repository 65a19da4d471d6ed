package com.zenbevio.background;

import android.content.Context;

public class ExitHelper {
    public static void init(Context WMainContext) {}
}
