/*
 * Copies blob metadata field by field between the REST API types and the replicator DTOs, with one
 * chain of methods for each direction. Each top-level method copies checksum and version and hands
 * parts to a parts converter. That converter converts the range list element by element and copies
 * the checksum-ordinal map. Every level returns null for null input, so a missing level stays
 * missing rather than becoming empty. The class has no fields, so calls share no state.
 */
package org.talleto.addon.common.blobinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talleto.addon.common.replicator.dtos.Parts;
import org.talleto.addon.common.replicator.dtos.PartsList;
import org.talleto.addon.common.replicator.dtos.ReplicatorBlobInfo;
import org.talleto.api.rest.blob.BlobInfo;
import org.springframework.stereotype.Component;

@Component
public class BlobInfoMapperImpl implements BlobInfoMapper {

    /**
     * Returns null for null input; otherwise a new replicator object whose parts and ranges are
     * rebuilt as new objects, while checksum and version are set straight from the getters.
     */
    @Override
    public ReplicatorBlobInfo blobInfoToReplicatorBlobInfo(BlobInfo blobInfo) {
        if ( blobInfo == null ) {
            return null;
        }

        ReplicatorBlobInfo replicatorBlobInfo = new ReplicatorBlobInfo();

        replicatorBlobInfo.setChecksum( blobInfo.getChecksum() );
        replicatorBlobInfo.setParts( partsToParts( blobInfo.getParts() ) );
        replicatorBlobInfo.setVersion( blobInfo.getVersion() );

        return replicatorBlobInfo;
    }

    /**
     * Mirrors the method above through the numbered helper chain, so parts and ranges in the
     * result use the REST API types.
     */
    @Override
    public BlobInfo replicatorBlobInfoToBlobInfo(ReplicatorBlobInfo replicatorBlobInfo) {
        if ( replicatorBlobInfo == null ) {
            return null;
        }

        BlobInfo blobInfo = new BlobInfo();

        blobInfo.setChecksum( replicatorBlobInfo.getChecksum() );
        blobInfo.setParts( partsToParts1( replicatorBlobInfo.getParts() ) );
        blobInfo.setVersion( replicatorBlobInfo.getVersion() );

        return blobInfo;
    }

    /**
     * Copies one range's checksum, start and end as they are, without checking that start comes
     * before end.
     */
    protected PartsList partsListToPartsList(org.talleto.api.rest.blob.PartsList partsList) {
        if ( partsList == null ) {
            return null;
        }

        PartsList partsList1 = new PartsList();

        partsList1.setChecksum( partsList.getChecksum() );
        partsList1.setStart( partsList.getStart() );
        partsList1.setEnd( partsList.getEnd() );

        return partsList1;
    }

    /**
     * Keeps length and positions: a null element maps to null, so [a, null] becomes [a', null]
     * with size 2. A null list gives null, and an empty list gives a new empty list.
     */
    protected List<PartsList> partsListListToPartsListList(List<org.talleto.api.rest.blob.PartsList> list) {
        if ( list == null ) {
            return null;
        }

        List<PartsList> list1 = new ArrayList<PartsList>( list.size() );
        for ( org.talleto.api.rest.blob.PartsList partsList : list ) {
            list1.add( partsListToPartsList( partsList ) );
        }

        return list1;
    }

    protected Parts partsToParts(org.talleto.api.rest.blob.Parts parts) {
        if ( parts == null ) {
            return null;
        }

        Parts parts1 = new Parts();

        parts1.setPartsList( partsListListToPartsListList( parts.getPartsList() ) );
        // The ordinal map is copied into a fresh HashMap, so later edits to either map don't reach
        // the other; the copy keeps no iteration order from the source.
        Map<String, Long> map = parts.getChecksumsOrdinal();
        if ( map != null ) {
            parts1.setChecksumsOrdinal( new HashMap<String, Long>( map ) );
        }
        else {
            parts1.setChecksumsOrdinal( null );
        }

        return parts1;
    }

    /**
     * Performs the same copy as the range converter above in the opposite direction, producing the
     * REST API range type.
     */
    protected org.talleto.api.rest.blob.PartsList partsListToPartsList1(PartsList partsList) {
        if ( partsList == null ) {
            return null;
        }

        org.talleto.api.rest.blob.PartsList partsList1 = new org.talleto.api.rest.blob.PartsList();

        partsList1.setChecksum( partsList.getChecksum() );
        partsList1.setStart( partsList.getStart() );
        partsList1.setEnd( partsList.getEnd() );

        return partsList1;
    }

    /**
     * Works in reverse of the list converter above, with the same null and position rules.
     */
    protected List<org.talleto.api.rest.blob.PartsList> partsListListToPartsListList1(List<PartsList> list) {
        if ( list == null ) {
            return null;
        }

        List<org.talleto.api.rest.blob.PartsList> list1 = new ArrayList<org.talleto.api.rest.blob.PartsList>( list.size() );
        for ( PartsList partsList : list ) {
            list1.add( partsListToPartsList1( partsList ) );
        }

        return list1;
    }

    /**
     * Works in reverse of the parts converter above; nulls and the ordinal map are handled
     * identically.
     */
    protected org.talleto.api.rest.blob.Parts partsToParts1(Parts parts) {
        if ( parts == null ) {
            return null;
        }

        org.talleto.api.rest.blob.Parts parts1 = new org.talleto.api.rest.blob.Parts();

        parts1.setPartsList( partsListListToPartsListList1( parts.getPartsList() ) );
        Map<String, Long> map = parts.getChecksumsOrdinal();
        if ( map != null ) {
            parts1.setChecksumsOrdinal( new HashMap<String, Long>( map ) );
        }
        else {
            parts1.setChecksumsOrdinal( null );
        }

        return parts1;
    }
}
