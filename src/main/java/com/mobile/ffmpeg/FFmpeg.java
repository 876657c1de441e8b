package com.mobile.ffmpeg;

import com.arthenica.mobileffmpeg.Config;

import java.util.ArrayList;

/**
 * <p>Expands "Config" interface with additional methods supporting only FFmpeg commands.
 *
 */
public class FFmpeg {

    private FFmpeg() {

    }

    /**
     * <p>Cancels FFmpeg at the earliest opportunity.
     */
    public static void cancel() {
        Config.nativeFFmpegCancel();
    }

    /**
     * <p>Executes FFmpeg with arguments provided.
     *
     * @param arguments FFmpeg command options/arguments as string array
     * @return zero on successful execution and non-zero on error
     */
    public static int execute(final String[] arguments) {
        final int rc = Config.nativeFFmpegExecute(arguments);

        // Stores the return code before returning it so Config can report the result of the last
        // run.
        Config.setLastReturnCode(rc);

        return rc;
    }

    /**
     * <p>Parses the given command into arguments.
     *
     * @param command string command
     * @return array of arguments
     */
    public static String[] parseArguments(final String command) {
        // Only a plain space separates arguments, and runs of spaces never yield empty arguments.
        // For example, -i "my file.mp4"  -c copy gives [-i, my file.mp4, -c, copy]. An empty
        // command gives an empty array.
        final ArrayList<String> argumentList = new ArrayList<>();
        StringBuilder currentArgument = new StringBuilder();

        boolean singleQuoteStarted = false;
        boolean doubleQuoteStarted = false;

        for (int i = 0; i < command.length(); i++) {
            final Character previousChar;
            if (i > 0) {
                previousChar = command.charAt(i - 1);
            } else {
                previousChar = null;
            }
            final char currentChar = command.charAt(i);

            if (currentChar == ' ') {
                if (singleQuoteStarted || doubleQuoteStarted) {
                    currentArgument.append(currentChar);
                } else if (currentArgument.length() > 0) {
                    argumentList.add(currentArgument.toString());
                    currentArgument = new StringBuilder();
                }
            } else if (currentChar == '\'' && (previousChar == null || previousChar != '\\')) {
                if (singleQuoteStarted) {
                    singleQuoteStarted = false;
                } else if (doubleQuoteStarted) {
                    // Inside double quotes a single quote is plain text. The double-quote branch
                    // below mirrors this.
                    currentArgument.append(currentChar);
                } else {
                    singleQuoteStarted = true;
                }
            } else if (currentChar == '\"' && (previousChar == null || previousChar != '\\')) {
                if (doubleQuoteStarted) {
                    doubleQuoteStarted = false;
                } else if (singleQuoteStarted) {
                    currentArgument.append(currentChar);
                } else {
                    doubleQuoteStarted = true;
                }
            } else {
                currentArgument.append(currentChar);
            }
        }

        // If a quote is never closed, the rest of the command ends up in this last argument,
        // spaces included.
        if (currentArgument.length() > 0) {
            argumentList.add(currentArgument.toString());
        }

        return argumentList.toArray(new String[0]);
    }

    /**
     * <p>Executes FFmpeg command providing arguments.
     *
     * @param command   FFmpeg command
     * @param delimiter arguments delimiter
     * @return zero on successful execution, non-zero on error
     */
    public static int execute(final String command, final String delimiter) {
        // This form does no quote handling. String.split treats the delimiter as a regex, so "a
        // b" split on " " yields [a, "", b]. A null command runs FFmpeg with one empty argument.
        final String[] argumentArray = (command == null) ? new String[]{""} : command.split((delimiter == null) ? " " : delimiter);
        return execute(argumentArray);
    }

    /**
     * <p>Executes FFmpeg command providing arguments.
     *
     * @param command FFmpeg command
     * @return zero on successful execution, non-zero on error
     */
    public static int execute(final String command) {
        return execute(parseArguments(command));
    }
}
