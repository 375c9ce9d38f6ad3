package org.talleto.addon.common.helper;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.springframework.stereotype.Component;

/**
 * The repository type helper for add-ons that support every repository they find.
 */
@Component
public class DefaultAddonRepositoryTypeHelper extends AddonRepositoryTypeHelper {

    @Override
    protected boolean supportEnabled(RepoDescriptor descriptor) {
        return descriptor != null;
    }
}
