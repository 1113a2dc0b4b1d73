package com.jalnelin.common.databind;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Factories of preconfigured Jackson mappers.
 */
public final class Mapper {

    private Mapper() {
    }

    /**
     * A mapper that ignores fields the target class does not have, instead of failing on them.
     */
    public static ObjectMapper makeLaxMapper() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

}
