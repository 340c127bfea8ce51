/*
 * Decides whether a card gets a prefetch operation and builds it through OperationFactory. create
 * returns the card prefetch list only when the card's content element is an Article or a
 * Collection. For any other type it logs that nothing will be prefetched and returns null. The
 * card name is captured once and reused for logging.
 */
package nz.co.synenex.fomo.nelsonmarlb.operation.prefetch;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Article;
import nz.co.synenex.fomo.nelsonmarlb.model.Card;
import nz.co.synenex.fomo.nelsonmarlb.model.Collection;
import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;
import nz.co.synenex.fomo.nelsonmarlb.operation.Operation;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationCreator;
import nz.co.synenex.fomo.nelsonmarlb.operation.OperationFactory;

public class PrefetchOperationCreator implements OperationCreator
{
    private final OperationFactory _operationFactory;
    private final Card _card;
    private final String _cardName;

    public PrefetchOperationCreator(OperationFactory operationFactory, Card card)
    {
        _operationFactory = operationFactory;
        _card = card;
        // The name is read at construction, so getStringForLogging keeps returning it even if the
        // card's element is changed later.
        _cardName = _card.getContentElement().getName();
    }

    @Override
    public Operation create()
    {
        // Stays null for element types that are not prefetched, so callers of create get null in
        // that case.
        Operation operationList = null;
        ContentElement<?> contentElement = _card.getContentElement();
        if (contentElement instanceof Article || contentElement instanceof Collection) {
            DpsLog.v(DpsLogCategory.PREFETCH, "Building operation to prefetch card \"%s\"", _cardName);
            operationList = _operationFactory.createPrefetchCardOperationsList(_card);
        }
        else {
            DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"",
                contentElement.getClass().getSimpleName(), _cardName);
        }

        return operationList;
    }

    @Override
    public String getStringForLogging()
    {
        return _cardName;
    }
}
