// Stand-in for Azure sign-in, which is not rebuilt; it is not part of the agent (README.md).
package bravefen.stubs;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;

import java.time.OffsetDateTime;

import reactor.core.publisher.Mono;

/**
 * Stand-in for an Azure sign-in (Microsoft Entra ID) credential: it hands out the one token that
 * the Key Vault stand-in ({@link KeyVaultHttpClient#credential()}) accepts, for any scope. Sign-in
 * itself is not rebuilt.
 */
public class StandInCredential implements TokenCredential {
    private final String token;

    StandInCredential(String token) {
        this.token = token;
    }

    @Override
    public Mono<AccessToken> getToken(TokenRequestContext request) {
        return Mono.just(new AccessToken(token, OffsetDateTime.now().plusHours(1)));
    }
}
