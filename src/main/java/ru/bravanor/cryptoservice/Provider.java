package ru.bravanor.cryptoservice;

/**
 * A crypto service provider: its type and name.
 */
public class Provider {

    public final int type;

    public final String name;

    public Provider(int type, String name) {
        this.type = type;
        this.name = name;
    }
}
