// Stand-in for the host platform (kd.bos): fills the referenced data of loaded bills.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType dataType);
}
