// Stand-in for the properratingbar library's listener (no registry serves that library).
package io.techery.properratingbar;

public interface RatingListener {
    void onRatePicked(ProperRatingBar properRatingBar);
}
