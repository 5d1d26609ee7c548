/*
 * Stand-in for the OpenVPN engine (no tunnel, no native code): reads the directives of an OpenVPN
 * client config that the stand-in service needs (remote, port, proto) into a VpnProfile. Other
 * directives and the inline blocks are skipped: the app reads the keys from their own files.
 */
package com.galnevik.sellanor.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    // Directive name to its words (name first); the first occurrence wins.
    private final Map<String, String[]> mOptions = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                while (true) {
                    String inner = br.readLine();
                    if (inner == null)
                        throw new ConfigParseError("Unterminated <" + tag + "> block");
                    if (inner.trim().equals("</" + tag + ">"))
                        break;
                }
                continue;
            }
            String[] words = line.split("\\s+");
            if (!mOptions.containsKey(words[0]))
                mOptions.put(words[0], words);
        }
    }

    /** A config with no remote is an error; port and proto default to 1194 and udp. */
    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = mOptions.get("remote");
        if (remote == null || remote.length < 2)
            throw new ConfigParseError("No remote in config");

        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        profile.mServerPort = remote.length > 2 ? remote[2] : arg("port", "1194");
        int port;
        try {
            port = Integer.parseInt(profile.mServerPort);
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (port < 1 || port > 65535)
            throw new ConfigParseError("Invalid port: " + profile.mServerPort);
        String proto = remote.length > 3 ? remote[3] : arg("proto", "udp");
        profile.mUseUdp = proto.startsWith("udp");
        return profile;
    }

    private String arg(String name, String fallback) {
        String[] words = mOptions.get(name);
        return words != null && words.length > 1 ? words[1] : fallback;
    }
}
