package com.jalnelin.common.stream;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collector;

/**
 * Stream collectors that the JDK lacks.
 */
public final class MoreCollectors {

    private MoreCollectors() {
    }

    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        return ImmutableList.toImmutableList();
    }

}
