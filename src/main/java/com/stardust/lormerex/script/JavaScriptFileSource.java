/*
 * Reads a script file as UTF-8 text and works out, from the directive strings at its top, the
 * execution mode and engine name that ScriptSource asks for. Both answers scan the text again
 * through directives(), so each call rereads the file, and a failed read surfaces as
 * UncheckedIOException.
 */
package com.stardust.lormerex.script;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A script file. Its leading directive strings choose how it runs: "ui" sets execution-mode bit
 * 0, and "v8" runs it on the V8 engine; any other script runs on Rhino.
 */
public class JavaScriptFileSource extends JavaScriptSource {
    /**
     * \G makes each match start where the last one ended, so only directives at the very top
     * count, with whitespace and // line comments between them; "ui";\n// x\n'v8' yields ui and
     * v8, while a directive after any statement is never reached.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("\\G(?:\\s|//[^\\n]*\\n)*(['\"])([^'\"\\n]*)\\1\\s*;?");

    private final File file;

    public JavaScriptFileSource(String name, File file) {
        super(name);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getScript() {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<String> directives() {
        List<String> directives = new ArrayList<>();
        Matcher matcher = DIRECTIVE.matcher(getScript());
        while (matcher.find()) {
            directives.add(matcher.group(2));
        }
        return directives;
    }

    @Override
    public int getExecutionMode() {
        return directives().contains("ui") ? 1 : 0;
    }

    @Override
    public String getEngineName() {
        return directives().contains("v8") ? ENGINE_V8 : ENGINE_RHINO;
    }
}
