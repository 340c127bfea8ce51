package nz.co.synenex.fomo.nelsonmarlb.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.model.DynamicContent;

@Singleton
public class ExtensibilityUtils
{
    @Inject
    PreferencesService _preferencesService;

    @Inject
    public ExtensibilityUtils()
    {
    }

    /**
     * Determines if extensibility is enabled for a given content element based on user preferences
     *
     * @param contentElement The content element
     * @return True if extensibility is enabled
     */
    public boolean isExtensibilityEnabled(final ContentElement contentElement)
    {
        // A stored preference, true or false, always wins over the default below, including for
        // untrusted dynamic content.
        Boolean isEnabled = _preferencesService.getBoolean("EnableExtensibility");

        // Determine the default if no preference has been set
        if (isEnabled == null)
        {
            // With no preference, any element that is not DynamicContent stays disabled.
            isEnabled = false;

            // Without a preference, dynamic content is enabled only if it is trusted
            if (contentElement instanceof DynamicContent)
            {
                final DynamicContent dynamicContent = (DynamicContent) contentElement;
                isEnabled = dynamicContent.isTrusted();
            }
        }

        // contentElement must be non-null here even when a preference is set, because its entity
        // id is logged.
        DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", contentElement.getEntityId(), isEnabled);

        // Auto-unboxing is safe at this point because isEnabled was replaced with a non-null value
        // if the preference was missing.
        return isEnabled;
    }
}
