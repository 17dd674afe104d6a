package com.cytelin.antennapointer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;

/**
 * Finds the first of the given charsets that decodes a whole file without malformed or unmappable
 * input.
 */
public class CharsetDetector {

    public Charset detectCharset(File f, String[] charsets) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
        for (String name : charsets) {
            Charset charset = Charset.forName(name);
            try {
                charset.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes));
                return charset;
            } catch (CharacterCodingException e) {
                // not this one: try the next
            }
        }
        return null;
    }
}
