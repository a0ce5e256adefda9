/*
 * Builds the external command list of a CommandSet from an XML pull stream positioned inside its
 * ExternalCommands section. parse installs a fresh CommandList on the set, then pulls events one
 * by one, turning each Trigger start tag into a TriggerCommand and keeping it only when its own
 * read succeeds. Every other event is skipped, so the loop ends either at the section's end tag or
 * at the end of the document.
 */
package com.obrenix.adengine.lk_sdk;

import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.obrenix.adengine.lk_command.CommandList;
import com.obrenix.adengine.lk_command.TriggerCommand;
import com.obrenix.adengine.lk_sdk.interfaces.ValueCallback;

/**
 * Parses the triggers of the ExternalCommands block; clears the external
 * command list if the block is not read to its end tag.
 */
public class CommandParser implements ValueCallback {

    public final CommandSet commands;

    public CommandParser(final CommandSet commands) {
        super();
        this.commands = commands;
    }

    @Override
    public Object parse(Object data) {
        boolean success = false;
        final XmlPullParser xml = (XmlPullParser) data;
        Objects.requireNonNull(commands);
        // The list is attached before reading, so triggers added so far are already reachable
        // through commands while parsing runs.
        commands.externalCommands = new CommandList(commands);
        final CommandList cmds = commands.externalCommands;
        try {
            int e;
            while ((e = xml.next()) != XmlPullParser.END_DOCUMENT) {
                switch (e) {
                    case XmlPullParser.END_TAG:
                        // This break only leaves the switch; the break after the switch then ends
                        // the loop, while every other path continues it.
                        if (xml.getName().equals("ExternalCommands")) {
                            success = true;
                            break;
                        }
                        continue;
                    case XmlPullParser.START_TAG:
                        if (xml.getName().equals("Trigger")) {
                            final TriggerCommand cmd = new TriggerCommand(cmds.set);
                            // A trigger whose read returns false is dropped without stopping the
                            // loop.
                            if (cmd.read(xml, "Trigger")) {
                                cmds.triggers.add(cmd);
                            }
                        }
                        continue;
                    default:
                        continue;
                }
                break;
            }
        } catch (final XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
        // Any exception also leaves success false, so a section that failed partway is discarded
        // rather than kept half-filled.
        if (!success) {
            commands.externalCommands = null;
        }
        return null;
    }
}
