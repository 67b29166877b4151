package org.evdevia.svc.api;

/**
 * Core services of the program that the commands run in.
 */
public interface CoreService {

    /**
     * Looks up a secret, for example scheme "env" and key "MY_PASS" for the environment variable
     * MY_PASS.
     *
     * @return the secret, or null when there is none.
     */
    String getSecret(String provider, String scheme, String key);
}
