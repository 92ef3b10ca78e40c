package com.evvalio.apps.coe.pal.pal.repository.dao;

public class CoeProcessLevelSystemNameDaoFactory {
}
