package app.model;

/**
 * Command types, each with its command name.
 */
public enum CommandType {

    /**
     * command is the name of the command sent, kept apart from the constant name.
     */
    MATCH_FINISHED("CmdLitejigMatchFinished"),

    WRONG_FILE_SIZE("CmdLitejigPossibleWrongSize");

    private CommandType(String type) {
        this.command = type;
    }

    public final String command;

}
