package com.evvalio.apps.coe.pal.pal.repository.upfile;

public class CoeFileProcessor {
}
