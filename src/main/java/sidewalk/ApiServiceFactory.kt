/*
 * Builds the profile service client: a Retrofit instance over an OkHttp client limited to modern
 * TLS, aimed at the production profile endpoint and decoding with the service's own Gson.
 */
package sidewalk

import app.constants.profileServiceEndpoint
import cloud.ProfileService
import com.amazon.sidewalk.NetworkEnvironment
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * As a Function0 it can be passed to lazy. Each invoke builds a fresh OkHttp client and service.
 */
internal object ApiServiceFactory : Function0<ProfileService> {
    override fun invoke(): ProfileService {
        val okhttpClient = OkHttpClient.Builder()
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .build()
        return Retrofit.Builder()
            .baseUrl(profileServiceEndpoint(NetworkEnvironment.Prod))
            .client(okhttpClient)
            .addConverterFactory(GsonConverterFactory.create(ProfileService.gson))
            .build()
            .create(ProfileService::class.java)
    }
}
