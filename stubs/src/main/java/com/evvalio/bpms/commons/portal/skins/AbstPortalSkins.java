// Stand-in for the platform: base of the portal skins.
package com.evvalio.bpms.commons.portal.skins;

public abstract class AbstPortalSkins {
}
