package com.zenvevia.amp.lib.transfer;

/**
 * Response of the AppDomainSettings service.
 */
public class AppDomainSettingsResponseTO extends AbstractResponseTO<AppDomainSettingTO> {
}
