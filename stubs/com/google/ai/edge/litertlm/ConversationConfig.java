package com.google.ai.edge.litertlm;

/**
 * Stand-in for LiteRT-LM's ConversationConfig (see Engine).
 */
public final class ConversationConfig {
}
