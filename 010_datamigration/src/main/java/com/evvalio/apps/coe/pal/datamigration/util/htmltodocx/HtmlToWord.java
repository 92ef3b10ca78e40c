package com.evvalio.apps.coe.pal.datamigration.util.htmltodocx;

public class HtmlToWord {
}
