package com.elderex.sdk;

import java.util.Collection;
import java.util.Map;

/**
 * An SDK representation of the user (on the mobile device side)
 */
public interface ElderexUser {
    /**
     * A unique User ID registered with the SDK
     * @return String
     */
    String userId();
    /**
     * A list of all Tags associated with the User
     * @return Collection<String>
     */
    Collection<String> tags();

    /**
     * A list of all properties associated with the User
     * @return Map<String, String>
     */
    Map<String, String> properties();
}
