package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.core.History;

/** One level's numbers, gathered on the game thread for {@code HistoryManager.stats()}. */
record StatsItem(String dimension, History history, int unsaved) {}
