package com.sylavex.common.client.callback;

/**
 * Kind of interaction a UIRequest asks the user interface to perform.
 */
public enum ActionType {
    MESSAGE(0),                //Display a message
    KEYS_ENTRY(1),             //Key entry
    MENU(2),                   //Display a menu with a list of strings
    QUESTION(3),               //Ask for YES/NO
    FULL_SCREEN(4);            //Full screen request

    private int value;

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
     */
    private static ActionType fromName(String name) {
        return Enum.valueOf(ActionType.class, name);
    }

    ActionType(int value) {}

}
