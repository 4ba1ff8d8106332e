package com.evvemex.sdk.model;

/**
 * Information which associates a provider with a unique token.
 */
public class WalletReferenceModel {

    private static final String SAMSUNG = "samsung";
    private static final String GOOGLE = "google";

    /** Unique reference to a user's wallet */
    private String tokenUniqueReference;

    /** The wallet provider */
    private String wallet;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WalletReferenceModel that = (WalletReferenceModel) o;

        // Equality and the hash cover both the reference and the wallet, null-safe, so one
        // reference under two wallets gives two distinct models.
        if (tokenUniqueReference != null ? !tokenUniqueReference.equals(that.tokenUniqueReference) : that.tokenUniqueReference != null)
            return false;
        return wallet != null ? wallet.equals(that.wallet) : that.wallet == null;

    }

    /**
     * Check whether the wallet matches the provider identified by an integer
     * (1 for Google, 2 for Samsung).
     * @param type The wallet provider
     * @return True if the wallet matches the type
     */
    public boolean isProvider(final int type) {
        // Only 1 and 2 map to a provider. Any other value yields false, as does a null wallet, and
        // the comparison is case-sensitive.
        switch(type) {
            case 1 : return GOOGLE.equals(wallet);
            case 2: return SAMSUNG.equals(wallet);
            default : return false;
        }
    }

    public String getReference() {
        return tokenUniqueReference;
    }

    @Override
    public int hashCode() {
        int result = tokenUniqueReference != null ? tokenUniqueReference.hashCode() : 0;
        result = 31 * result + (wallet != null ? wallet.hashCode() : 0);
        return result;
    }
}
