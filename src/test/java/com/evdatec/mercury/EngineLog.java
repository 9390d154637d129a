package com.evdatec.mercury;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The lines that the engine stand-in logs (tag "Engine"), as "Class.method(args)". */
public final class EngineLog
{
    public static List<String> lines()
    {
        return messages("Engine");
    }

    /** The messages logged under tag, in order. */
    public static List<String> messages(String tag)
    {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            out.add(item.msg);
        }
        return out;
    }

    /** Waits up to ten seconds for a line that starts with prefix: calls from other threads. */
    public static String await(String prefix) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            for (String line : lines())
            {
                if (line.startsWith(prefix))
                {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no engine line " + prefix + " in " + lines());
    }
}
