/*
 * Client contract for the statement web service that receives uploaded XML.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

public abstract interface IImportStatementFromA3WS {
    public abstract String importFromA3(String paramString1, String paramString2);

    public abstract String test(String paramString);
}
