/*
 * Fills PagedChunk's two static fields with Dagger. attach resolves the bindings and inject writes
 * them. This must happen before any PagedChunk is built, because each new instance calls
 * _signalFactory in a field initializer, and getDao needs _persistenceManager.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public final class PagedChunk$$StaticInjection extends StaticInjection
{
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker)
    {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("nz.co.synenex.fomo.nelsonmarlb.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
    }

    @Override
    public void inject()
    {
        // The fields are static, so one assignment serves every chunk, including chunks created
        // later.
        PagedChunk._signalFactory = _signalFactory.get();
        PagedChunk._persistenceManager = _persistenceManager.get();
    }
}
