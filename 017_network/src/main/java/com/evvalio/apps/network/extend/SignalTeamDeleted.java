/*
 * Runs one extension's team-deleted handler, meant to be run on its own thread. It loads the
 * profile's deleted-handler class through the profile's app, creates an instance with its
 * no-argument constructor and calls its public execute(String) with the team id. Failures are
 * written to the log and reported to the app's error channel instead of being thrown.
 */
package com.evvalio.apps.network.extend;

import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SignalTeamDeleted implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(SignalTeamDeleted.class);
	private String teamId;
	private TeamAppProfile profile;

	public SignalTeamDeleted(TeamAppProfile profile, String teamId) {
		this.profile = profile;
		this.teamId = teamId;
	}

	@Override
	public void run() {
		// A failure here is logged and reported, but control still falls through to the second
		// block, because this catch does not return.
		Constructor<?> cons = null;
		try {
			cons = ClassReflect.getConstructor(profile.getDeletedClass(), null, profile.getAppContext());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			SDK.getAppAPI().err(profile.getAppContext(), profile.getDeletedClass() + "--" + e.toString());
		}

		try {
			Class deletedClass = ClassReflect.forName(profile.getDeletedClass(), profile.getAppContext().getId());
			Method execute = deletedClass.getMethod("execute", new Class[] { String.class });
			// newInstance needs an accessible no-argument constructor, so a class without one
			// fails here and lands in the catch below.
			execute.invoke(deletedClass.newInstance(), new Object[] { teamId });
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			SDK.getAppAPI().err(profile.getAppContext(), profile.getMainClass() + "--" + e.toString());
		}
	}

}
