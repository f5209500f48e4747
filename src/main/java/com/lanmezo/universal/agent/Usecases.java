package com.lanmezo.universal.agent;

import java.util.List;

/**
 * Posted with the agent's usecases (null when none are stored) after each refresh.
 */
public final class Usecases {
    private final List<Usecase> usecases;

    Usecases(List<Usecase> usecases) {
        this.usecases = usecases;
    }
}
