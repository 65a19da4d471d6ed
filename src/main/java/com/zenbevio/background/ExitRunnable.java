/*
 * Terminates the whole process with a normal zero status whenever run.
 */
package com.zenbevio.background;

final class ExitRunnable implements Runnable {
    @Override
    public void run() {
        System.exit(0);
    }
}
