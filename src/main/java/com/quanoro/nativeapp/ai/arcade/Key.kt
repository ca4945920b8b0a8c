/*
 * The inputs that games react to, including separate key sets for two players.
 */
package com.quanoro.nativeapp.ai.arcade

enum class Key { LEFT, RIGHT, UP, DOWN, ACTION, SECOND, P1_LEFT, P1_RIGHT, P1_UP, P1_DOWN, P1_ACTION, P2_LEFT, P2_RIGHT, P2_UP, P2_DOWN, P2_ACTION }
