/*
 * Simple XML parses the commands/command reply into a single optional Command, and callers read
 * getCommand() and then its result and message. strict = false makes the parse skip any elements
 * not declared here.
 */
package ch.penta.securebox.retrofit.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The command envelope most calls answer with: commands/command with type, result and message.
 */
@Root(name = "commands", strict = false)
public class GenericCommandResponse {
    /**
     * Optional, so getCommand returns null when the reply has no command element.
     */
    @Element( required = false, name = "command" )
    private Command command;

    public Command getCommand() {
        return command;
    }

    /**
     * result is 1 for success and 0 for failure (login also answers 2 and 3); an absent result
     * reads as 0. message carries the error text or the requested value.
     */
    @Root(strict = false )
    public static class Command {
        /**
         * type and message stay null when their elements are absent.
         */
        @Element( required = false )
        private String type;
        @Element( required = false )
        private int result;
        @Element( required = false )
        private String message;

        public String getType() {
            return type;
        }

        public int getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }
    }
}
