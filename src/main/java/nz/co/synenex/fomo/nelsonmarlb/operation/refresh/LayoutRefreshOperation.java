/*
 * Refreshes a layout and brings its card templates up to date before the layout is saved.
 * processDependencies creates or fetches each card template listed in the layout's cardTemplates
 * link, persists it, and starts a background refresh for each template that is still a shell. It
 * then blocks on a latch until every template has been counted. A failure recorded by any
 * background refresh is rethrown on the calling thread, which aborts the layout refresh.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.refresh;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.Layout;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CardTemplateDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LayoutDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationState;
import nz.co.synenex.fomo.nelsonmarlb.operation.exceptions.OperationException;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * This operation updates/refreshes a {@link Layout} and its card templates.
 * 
 */
public class LayoutRefreshOperation extends EntityRefreshOperation
{
    @Inject EntityFactory _entityFactory;
    @Inject BackgroundExecutor _executor;
    private final Layout _layout;
    /**
     * Executor threads write this field, and it is read after the latch opens. If several
     * templates fail, the value written last is the one thrown.
     */
    private Exception _exception;

    /**
     * Constructor.
     *
     * @param layout the layout
     */
    public LayoutRefreshOperation(Layout layout) {
        super(layout);
        _layout = layout;
    }
    
    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        LayoutDescriptor desc = (LayoutDescriptor)newDesc;
        // A layout without a cardTemplates link skips the template step entirely.
        LinkDescriptor link = desc.links.get("cardTemplates");
        if (link != null)
        {
            @SuppressWarnings ("unchecked")
            List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) link.otherData.get("cardTemplates");
            // The latch counts one per descriptor, so each template must count down exactly once:
            // non-shells immediately, and shells in the finally of their runnable. For three
            // templates with one shell, two count-downs happen in the loop and the third when that
            // shell's refresh ends.
            CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());

            for (CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors)
            {
                CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
                cardTemplate.persist();
                // it is a shell, start to refresh it (and wait for later)
                if (cardTemplate.isShell())
                {
                    // The template has already been persisted before its refresh is queued.
                    _executor.execute (refreshCardTemplate(cardTemplate, latch));
                }
                else
                {
                    latch.countDown();
                }
            }
            
            // Blocks this operation's thread, with no timeout, until every queued shell refresh
            // has counted down.
            latch.await();
            
            if (_exception != null)
                throw _exception;
        }
    }

    private Runnable refreshCardTemplate (final CardTemplate template, final CountDownLatch latch)
    {
        return new Runnable() {
            // Runs on the executor. It starts the template's own refresh operation, waits for it,
            // and turns any final state other than COMPLETED into an exception for the layout.
            @Override public void run ()
            {
                try
                {
                    // start refresh
                    EntityRefreshOperation op = template.refresh();
                    // now wait
                    op.waitForCompletion();
                    if (!op.getState().equals(OperationState.COMPLETED) )
                    {
                        _exception = new Exception ("Failed to refresh CardTemplate");
                    }
                }
                catch (InterruptedException e)
                {
                    // got interrupted
                    _exception = new Exception ("CardTemplate update was interrupted", e);
                }
                catch (OperationException e)
                {
                    _exception = new Exception ("CardTemplate update didn't start correctly", e);
                }
                finally
                {
                    // Counting down in finally stops the latch from waiting forever when the
                    // refresh throws an exception not caught above, although such a failure leaves
                    // _exception unset.
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription() {
        // The worker thread is described by the layout being refreshed.
        return _layout.toString();
    }

}
