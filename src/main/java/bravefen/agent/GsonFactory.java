/*
 * Builds a Gson that can write and read JCA/JCE objects (keys, ciphers, digests, keystores,
 * certificates), TLS sessions and sockets, and AWS SDK and Azure Key Vault types whenever those
 * classes can be loaded. The constructor does all the work on the shared builder: first a fixed
 * chain of adapters, then the optional SDK types, each looked up by name through one of two
 * helpers. A name that fails to load is added to unavailableClasses and no adapter is registered
 * for it, so construction succeeds without those libraries. create() then turns the builder into a
 * Gson and can be called after construction.
 */
package bravefen.agent;

import com.bravefen.shadow.com.google.gson.Gson;
import com.bravefen.shadow.com.google.gson.GsonBuilder;
import com.bravefen.shadow.com.google.gson.internal.ConstructorConstructor;
import com.bravefen.shadow.com.google.gson.internal.bind.ArrayTypeAdapter;
import com.bravefen.shadow.com.google.gson.internal.bind.CollectionTypeAdapterFactory;
import com.bravefen.shadow.com.google.gson.internal.bind.MapTypeAdapterFactory;
import com.bravefen.shadow.com.google.gson.internal.bind.TypeAdapters;

import bravefen.agent.adapter.AlgorithmParameterSpecAdapter;
import bravefen.agent.adapter.AlgorithmParametersAdapter;
import bravefen.agent.adapter.BigIntegerAdapter;
import bravefen.agent.adapter.ByteArrayAdapter;
import bravefen.agent.adapter.ByteBufferAdapter;
import bravefen.agent.adapter.CertificateAdapter;
import bravefen.agent.adapter.CharArrayAdapter;
import bravefen.agent.adapter.CipherAdapter;
import bravefen.agent.adapter.DateAdapter;
import bravefen.agent.adapter.DomainLoadStoreParameterAdapter;
import bravefen.agent.adapter.EcFieldAdapter;
import bravefen.agent.adapter.EcPointAdapter;
import bravefen.agent.adapter.EllipticCurveAdapter;
import bravefen.agent.adapter.KeyAdapter;
import bravefen.agent.adapter.KeyAgreementAdapter;
import bravefen.agent.adapter.KeyGeneratorAdapter;
import bravefen.agent.adapter.KeyPairAdapter;
import bravefen.agent.adapter.KeyPairGeneratorAdapter;
import bravefen.agent.adapter.KeySpecAdapter;
import bravefen.agent.adapter.KeyStoreAdapter;
import bravefen.agent.adapter.KeyStoreEntryAdapter;
import bravefen.agent.adapter.KeyStoreProtectionParamAdapter;
import bravefen.agent.adapter.MacAdapter;
import bravefen.agent.adapter.MessageDigestAdapter;
import bravefen.agent.adapter.ObjectAdapter;
import bravefen.agent.adapter.OffsetDateTimeAdapter;
import bravefen.agent.adapter.ProviderAdapter;
import bravefen.agent.adapter.ReflectionWrapper;
import bravefen.agent.adapter.SecretKeyFactoryAdapter;
import bravefen.agent.adapter.SignatureAdapter;
import bravefen.agent.adapter.SslSessionAdapter;
import bravefen.agent.adapter.SslSocketAdapter;
import bravefen.agent.adapter.StackTraceElementAdapter;
import bravefen.agent.adapter.aws.AliasListEntryAdapter;
import bravefen.agent.adapter.aws.AmazonS3Adapter;
import bravefen.agent.adapter.aws.CryptoConfigurationAdapter;
import bravefen.agent.adapter.aws.CryptoModeAdapter;
import bravefen.agent.adapter.aws.CryptoModuleDispatcher;
import bravefen.agent.adapter.aws.CryptoStorageModeAdapter;
import bravefen.agent.adapter.aws.DecryptRequestAdapter;
import bravefen.agent.adapter.aws.DecryptResultAdapter;
import bravefen.agent.adapter.aws.EncryptRequestAdapter;
import bravefen.agent.adapter.aws.EncryptResultAdapter;
import bravefen.agent.adapter.aws.GenerateDataKeyRequestAdapter;
import bravefen.agent.adapter.aws.GenerateDataKeyResultAdapter;
import bravefen.agent.adapter.aws.KeyMetadataAdapter;
import bravefen.agent.adapter.aws.ObjectMetadataAdapter;
import bravefen.agent.adapter.aws.PutObjectRequestAdapter;
import bravefen.agent.adapter.aws.RegionsAdapter;
import bravefen.agent.adapter.aws.SignRequestAdapter;
import bravefen.agent.adapter.aws.SignResultAdapter;
import bravefen.agent.adapter.aws.TagAdapter;
import bravefen.agent.adapter.aws.VerifyRequestAdapter;
import bravefen.agent.adapter.aws.VerifyResultAdapter;
import bravefen.agent.adapter.azure.ContextAdapter;
import bravefen.agent.adapter.azure.CryptographyClientAdapter;
import bravefen.agent.adapter.azure.EncryptionAlgorithmAdapter;
import bravefen.agent.adapter.azure.JsonWebKeyAdapter;
import bravefen.agent.adapter.azure.KeyCurveNameAdapter;
import bravefen.agent.adapter.azure.KeyOperationAdapter;
import bravefen.agent.adapter.azure.KeyPropertiesAdapter;
import bravefen.agent.adapter.azure.KeyTypeAdapter;
import bravefen.agent.adapter.azure.KeyVaultKeyAdapter;
import bravefen.agent.adapter.azure.KeyWrapAlgorithmAdapter;
import bravefen.agent.adapter.azure.SignatureAlgorithmAdapter;
import bravefen.agent.adapter.azure.UnwrapResultAdapter;
import bravefen.agent.adapter.azure.WrapResultAdapter;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.KeySpec;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * This class creates a Gson instance by initializing it with many type adapters, so that Gson knows how to serialize and
 * de-serializes various objects.
 */
public class GsonFactory
{
   /**
    * Settings handed to the adapters that take one: parameter specs, key specs, keys, key pairs,
    * keystore entries, protection parameters and AWS data-key results. The factory itself only
    * passes it on and never reads it.
    */
   private final Config config;

   /**
    * Shared by the constructor, both registration helpers and create(). It is protected and
    * mutable, so anything registered on it before create() is called ends up in the resulting
    * Gson.
    */
   protected GsonBuilder builder;
   /**
    * Fully qualified names of optional classes whose lookup threw ClassNotFoundException, in the
    * order they were tried. Each name here means no adapter was registered for that type.
    */
   protected List<String> unavailableClasses;

   /**
    * All registration happens here. When the constructor returns, every adapter whose class could
    * be loaded is on the builder, and unavailableClasses lists the rest. A missing AWS or Azure
    * SDK, or a missing DomainLoadStoreParameter, does not make it throw, because
    * ClassNotFoundException is caught inside the helpers.
    */
   public GsonFactory(Config config)
   {
      this.config = config;
      // Must be created before the helper calls below, because they append to it.
      unavailableClasses = new ArrayList<>();
      // serializeNulls writes null fields as JSON null instead of dropping them, and
      // disableHtmlEscaping keeps characters such as < and & literal. The catch-all Object
      // hierarchy adapter goes first. The Boolean, Byte, Character, Integer and String factories,
      // arrays, maps and collections are registered explicitly so they stay ahead of that
      // hierarchy adapter. The map factory's false turns off complex key serialization, so keys
      // are written as strings. Types added with registerTypeAdapter (Long, BigInteger, Record,
      // Date, OffsetDateTime, ECPoint, EllipticCurve) match only that exact class. Hierarchy
      // registrations also match subclasses, such as provider-specific Cipher or Key
      // implementations.
      builder = new GsonBuilder()
                  .serializeNulls()
                  .disableHtmlEscaping()
                  .registerTypeHierarchyAdapter(Object.class, new ObjectAdapter())
                  .registerTypeAdapterFactory(TypeAdapters.BOOLEAN_FACTORY)
                  .registerTypeAdapterFactory(TypeAdapters.BYTE_FACTORY)
                  .registerTypeAdapterFactory(TypeAdapters.CHARACTER_FACTORY)
                  .registerTypeAdapterFactory(TypeAdapters.INTEGER_FACTORY)
                  .registerTypeAdapterFactory(TypeAdapters.STRING_FACTORY)
                  .registerTypeAdapterFactory(ArrayTypeAdapter.FACTORY)
                  .registerTypeAdapterFactory(new MapTypeAdapterFactory(new ConstructorConstructor(
                       Collections.emptyMap()), false))
                  .registerTypeAdapterFactory(new CollectionTypeAdapterFactory(new ConstructorConstructor(
                       Collections.emptyMap())))

                  .registerTypeAdapter(Long.class, TypeAdapters.LONG)

                  .registerTypeAdapter(BigInteger.class, new BigIntegerAdapter())
                  .registerTypeHierarchyAdapter(byte[].class, new ByteArrayAdapter())
                  .registerTypeHierarchyAdapter(char[].class, new CharArrayAdapter())
                  .registerTypeHierarchyAdapter(Provider.class, new ProviderAdapter())
                  .registerTypeHierarchyAdapter(AlgorithmParameterSpec.class,
                       new AlgorithmParameterSpecAdapter(this.config))
                  .registerTypeHierarchyAdapter(AlgorithmParameters.class, new AlgorithmParametersAdapter())
                  .registerTypeHierarchyAdapter(KeySpec.class, new KeySpecAdapter(this.config))
                  .registerTypeHierarchyAdapter(Key.class, new KeyAdapter(this.config))
                  .registerTypeHierarchyAdapter(KeyPair.class, new KeyPairAdapter(this.config))
                  .registerTypeHierarchyAdapter(Certificate.class, new CertificateAdapter())
                  .registerTypeHierarchyAdapter(KeyStore.Entry.class, new KeyStoreEntryAdapter(this.config))
                  .registerTypeHierarchyAdapter(KeyStore.ProtectionParameter.class,
                       new KeyStoreProtectionParamAdapter(this.config))
                  .registerTypeHierarchyAdapter(StackTraceElement.class, new StackTraceElementAdapter())
                  .registerTypeAdapter(Record.class, new Record.TypeAdapter())
                  .registerTypeAdapter(Date.class, new DateAdapter())
                  .registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeAdapter())

                  .registerTypeHierarchyAdapter(Cipher.class, new CipherAdapter())
                  .registerTypeHierarchyAdapter(MessageDigest.class, new MessageDigestAdapter())
                  .registerTypeHierarchyAdapter(Signature.class, new SignatureAdapter())
                  .registerTypeHierarchyAdapter(KeyStore.class, new KeyStoreAdapter())
                  .registerTypeHierarchyAdapter(KeyAgreement.class, new KeyAgreementAdapter())
                  .registerTypeHierarchyAdapter(Mac.class, new MacAdapter())
                  .registerTypeHierarchyAdapter(SecretKeyFactory.class, new SecretKeyFactoryAdapter())
                  .registerTypeHierarchyAdapter(ByteBuffer.class, new ByteBufferAdapter())

                  .registerTypeHierarchyAdapter(SSLSession.class, new SslSessionAdapter())
                  .registerTypeHierarchyAdapter(SSLSocket.class, new SslSocketAdapter())

                  .registerTypeHierarchyAdapter(KeyGenerator.class, new KeyGeneratorAdapter())
                  .registerTypeHierarchyAdapter(KeyPairGenerator.class, new KeyPairGeneratorAdapter())

                  .registerTypeAdapter(ECPoint.class, new EcPointAdapter())
                  .registerTypeAdapter(EllipticCurve.class, new EllipticCurveAdapter())
                  .registerTypeHierarchyAdapter(ECField.class, new EcFieldAdapter())
               ;

      // If the Amazon SDK is not present in the target environment, this prevents Gson from crashing when it encounters
      // a type that is not loaded in the JVM.
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.s3.model.CryptoMode",
                                            new CryptoModeAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.s3.model.PutObjectRequest",
                                            new PutObjectRequestAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.s3.model.CryptoConfiguration",
                                            new CryptoConfigurationAdapter());
      // Registered as a hierarchy adapter, so subclasses of this client are written by the same
      // adapter as long as the base class loads.
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.s3.AmazonS3EncryptionClient",
                                            new AmazonS3Adapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.GenerateDataKeyRequest",
                                            new GenerateDataKeyRequestAdapter());
      // This is the only AWS adapter that receives config, in line with the JCA key adapters above
      // that also take it.
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.GenerateDataKeyResult",
                                            new GenerateDataKeyResultAdapter(this.config));
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.EncryptRequest",
                                            new EncryptRequestAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.EncryptResult",
                                            new EncryptResultAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.DecryptRequest",
                                            new DecryptRequestAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.DecryptResult",
                                            new DecryptResultAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.KeyMetadata",
                                            new KeyMetadataAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.AliasListEntry",
                                            new AliasListEntryAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.s3.model.CryptoStorageMode",
                                            new CryptoStorageModeAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.s3.model.ObjectMetadata",
                                            new ObjectMetadataAdapter());
      // The name points into the SDK's internal package. If that class is absent or moved, it
      // simply lands in unavailableClasses and gets no adapter.
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.s3.internal.crypto.v1.CryptoModuleDispatcher",
                                            new CryptoModuleDispatcher());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.regions.Regions",
                                            new RegionsAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.SignRequest",
                                            new SignRequestAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.SignResult",
                                            new SignResultAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.Tag",
                                            new TagAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.VerifyRequest",
                                            new VerifyRequestAdapter());
      registerReflectedTypeHierarchyAdapter("com.amazonaws.services.kms.model.VerifyResult",
                                            new VerifyResultAdapter());

      // Adapters for the Azure Key Vault API.
      registerReflectedTypeHierarchyAdapter("com.azure.core.util.Context",
                                            new ContextAdapter());
      // The Azure types are registered the same way as the AWS ones, so an application without the
      // Key Vault SDK just adds these names to unavailableClasses.
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.CryptographyClient",
                                            new CryptographyClientAdapter());
      // Fully qualified because the AWS DecryptResultAdapter with the same simple name is already
      // imported.
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.DecryptResult",
                                            new bravefen.agent.adapter.azure.DecryptResultAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.EncryptionAlgorithm",
                                            new EncryptionAlgorithmAdapter());
      // Fully qualified to avoid a clash with the imported AWS EncryptResultAdapter.
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.EncryptResult",
                                            new bravefen.agent.adapter.azure.EncryptResultAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.models.JsonWebKey",
                                            new JsonWebKeyAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.models.KeyCurveName",
                                            new KeyCurveNameAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.models.KeyOperation",
                                            new KeyOperationAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.models.KeyProperties",
                                            new KeyPropertiesAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.models.KeyType",
                                            new KeyTypeAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.models.KeyVaultKey",
                                            new KeyVaultKeyAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.KeyWrapAlgorithm",
                                            new KeyWrapAlgorithmAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.SignatureAlgorithm",
                                            new SignatureAlgorithmAdapter());
      // Fully qualified to avoid a clash with the imported AWS SignResultAdapter.
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.SignResult",
                                            new bravefen.agent.adapter.azure.SignResultAdapter());
      // Fully qualified to avoid a clash with the imported AWS VerifyResultAdapter.
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.VerifyResult",
                                            new bravefen.agent.adapter.azure.VerifyResultAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.UnwrapResult",
                                            new UnwrapResultAdapter());
      registerReflectedTypeHierarchyAdapter("com.azure.security.keyvault.keys.cryptography.models.WrapResult",
                                            new WrapResultAdapter());

      // Loaded with the plain class loader rather than through ReflectionWrapper.
      registerOptionalTypeHierarchyAdapter("java.security.DomainLoadStoreParameter",
                                           new DomainLoadStoreParameterAdapter());
   }

   /**
    * Resolves the class through ReflectionWrapper and registers the adapter for it and all its
    * subclasses. Only ClassNotFoundException is caught. Any other error from the lookup, or from
    * registration, propagates out of the constructor.
    */
   private void registerReflectedTypeHierarchyAdapter(String clazzName, Object adapter)
   {
      try
      {
         // A raw Class is enough here, because the builder accepts any class and the adapter's
         // type is only checked at registration.
         Class clazz = ReflectionWrapper.classForName(clazzName);
         // The adapter is typed as Object, so nothing checks it at compile time. Gson rejects it
         // with IllegalArgumentException unless it is a JsonSerializer, JsonDeserializer or
         // TypeAdapter.
         this.builder.registerTypeHierarchyAdapter(clazz, adapter);
      }
      catch (ClassNotFoundException ignore)
      {
         // The name is recorded and registration is skipped. For example, without the AWS SDK,
         // "com.amazonaws.regions.Regions" ends up in this list and the Gson has no Regions
         // adapter.
         this.unavailableClasses.add(clazzName);
      }
   }

   /**
    * Same contract as registerReflectedTypeHierarchyAdapter, but the lookup uses Class.forName.
    * That resolves the name with the class loader that defined GsonFactory and initializes the
    * class when it is found.
    */
   private void registerOptionalTypeHierarchyAdapter(String clazzName, Object adapter)
   {
      try
      {
         // The one-argument Class.forName runs the class's static initializers, so an error thrown
         // there is not a ClassNotFoundException and is not caught.
         Class clazz = Class.forName(clazzName);
         this.builder.registerTypeHierarchyAdapter(clazz, adapter);
      }
      catch (ClassNotFoundException ignore)
      {
         // As in the reflected variant, a missing class only leaves its name here and registers no
         // adapter.
         this.unavailableClasses.add(clazzName);
      }
   }

   /**
    * Each call builds a new Gson from the builder as it is at that moment. A Gson already returned
    * does not see registrations made on the builder afterwards.
    */
   public Gson create()
   {
      return this.builder.create();
   }
}
