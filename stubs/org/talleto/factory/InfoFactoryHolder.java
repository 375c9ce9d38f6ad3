// Stand-in for the host server's holder of the info factory.
package org.talleto.factory;

public final class InfoFactoryHolder {

    private static volatile InfoFactory instance = new InfoFactory();

    private InfoFactoryHolder() {
    }

    public static InfoFactory get() {
        return instance;
    }
}
