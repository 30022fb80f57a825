package it.pelnovex.common.encoding;

import java.nio.charset.Charset;

public final class CharsetConstants
{
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
